// Stand-in for the Live SDK's auth failure (LiveAuthException), under its shrunk name.
package com.b.a;

public class y extends Exception {
}
