// Stand-in for the Box SDK's folder request, under its shrunk name.
package com.box.a.i.a;

public class c extends d {
}
