// Stand-in for Starsector's BaseCommandPlugin: the base class of rule commands.
package com.fs.starfarer.api.impl.campaign.rulecmd;

public abstract class BaseCommandPlugin implements CommandPlugin {
}
