// Stand-in for GraphicsLib's ShaderLib: its start; nothing is drawn, so there are no shaders to build.
package org.dark.shaders.util;

public class ShaderLib {
    public static boolean initialized;

    public static void init() { initialized = true; }
}
