/*
 * Holds style settings with defaults: a type code of 3 and a header flag set to true.
 */
package com.mivavan.cloudpager.cloud;

public class CloudStyleObject {
    public int type = 3;
    public boolean havingHeader = true;
}
