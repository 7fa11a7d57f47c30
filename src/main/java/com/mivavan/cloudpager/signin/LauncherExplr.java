/*
 * Empty SigninActivity subclass that LauncherUtil enables for launch id 2.
 */
package com.mivavan.cloudpager.signin;

public class LauncherExplr extends SigninActivity {}
