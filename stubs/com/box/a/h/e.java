// Stand-in for the Box SDK's resource hub type, under its shrunk name: handed to the JSON parser.
package com.box.a.h;

public interface e {
}
