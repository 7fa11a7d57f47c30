/*
 * Empty SigninActivity subclass that LauncherUtil enables for id 0 or any other unmatched id.
 */
package com.mivavan.cloudpager.signin;

public class LauncherDefault extends SigninActivity {}
