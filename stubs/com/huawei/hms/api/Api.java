// Stand-in for the HMS SDK, which no registry serves: an API that a client is built with.
package com.huawei.hms.api;

public final class Api {
}
