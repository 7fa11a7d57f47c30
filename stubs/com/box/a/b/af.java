// Stand-in for the Box SDK's typed object, under its shrunk name: the type of a folder listing's entries.
package com.box.a.b;

public class af {
}
