// Stand-in for Play services' Scope token that the client builder adds.
package com.google.android.gms.common.api;

public class Scope {
}
