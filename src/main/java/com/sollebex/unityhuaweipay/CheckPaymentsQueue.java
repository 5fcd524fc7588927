/*
 * Runs purchase checks one at a time. Adding to an empty queue starts a check at once. The head
 * entry stays queued while its check runs, and LaunchNextPurchaseCheck removes it and starts the
 * next.
 */
package com.sollebex.unityhuaweipay;

import android.app.Activity;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class CheckPaymentsQueue {

    private Queue<Map<String,String>> productsToCheck = new LinkedList<>();
    private HMSCheckPayListener listener;
    private Activity currentActivity;

    public void AddToQueueAndLaunchCheckWhenPossible(Map<String,String> productInfo, HMSCheckPayListener listener, Activity currentActivity){
        this.listener = listener;
        this.currentActivity = currentActivity;

        productsToCheck.add(productInfo);

        // A size of 1 right after adding means nothing was running. Otherwise the new entry waits
        // its turn.
        boolean shouldLaunchCheck = productsToCheck.size() == 1;
        if(shouldLaunchCheck){
            HMSPayActivity.checkPurchaseUnQueued(productsToCheck.element(), listener, currentActivity);
        }
    }

    public void LaunchNextPurchaseCheck(){
        // The head is the check that just ended, so it is dropped before the next head starts.
        productsToCheck.poll();
        if(!productsToCheck.isEmpty()){
            HMSPayActivity.checkPurchaseUnQueued(productsToCheck.element(), listener, currentActivity);
        }
    }

}
