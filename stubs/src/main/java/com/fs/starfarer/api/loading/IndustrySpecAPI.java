// Stand-in for Starsector's IndustrySpecAPI: an industry as industries.csv defines it.
package com.fs.starfarer.api.loading;

public interface IndustrySpecAPI {
    String getImageName();
}
