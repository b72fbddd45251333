// Stand-in for Starsector's InputEventAPI: a key or mouse event; the stand-in has none.
package com.fs.starfarer.api.input;

public interface InputEventAPI {
}
