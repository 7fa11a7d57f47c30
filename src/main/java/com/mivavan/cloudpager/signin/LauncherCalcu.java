/*
 * Empty SigninActivity subclass that LauncherUtil enables for launch id 1.
 */
package com.mivavan.cloudpager.signin;

public class LauncherCalcu extends SigninActivity {}
