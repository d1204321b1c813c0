// Stand-in for the SSH library's HTTP connection class (the library is not served); the project uses it
// only to name the log its SSL socket factory writes to.
package com.maverick.http;

public class HttpConnection {

    private HttpConnection() {}
}
