// Stand-in for Play services' Api token (Drive, Plus) that the client builder adds.
package com.google.android.gms.common.api;

public class Api {
}
