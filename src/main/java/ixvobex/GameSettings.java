package ixvobex;

/**
 * Game settings shared by the whole client through GameCanvas.settings (and GameCanvas.options,
 * the same object). NetSettingsScreen edits them in place, so every change takes effect at once.
 * The defaults match the labels that NetSettingsScreen shows before it reads the real values.
 */
public final class GameSettings
{
    /** 0 = CMNET, 1 = CMWAP. */
    public byte networkMode = 0;
    /** Players synced on one screen (5, 10, 20 or 0). */
    public int maxEntities = 10;
    /** Show battle effects between other units. */
    public boolean showOthersEffects = true;
    public boolean selfHeadVisible = true;
    public boolean envAnimation = true;
    public boolean chatEnabled = true;
    public boolean translucent = true;
    public boolean radarEnabled = true;
    /** Lines kept per chat channel (10, 30 or 50). */
    public int maxLines = 30;
    /** Text outline: 0 low, 1 middle, 2 high. */
    public int outlineMode = 1;
    /** Radar redraw interval in frames: 4 low, 2 middle, 1 high. */
    public int radarFrequency = 4;
    public byte frameRate = GameCanvas.frameRate;
    /** Show the names over the partners. */
    public boolean nameVisible = false;

    /** 0 while the other players are hidden. */
    public int playerMode = 1;
    public int savedPlayerMode = 0;
    public int chatFilter = 1;
    public int savedChatFilter = 0;
    /** 1 where chat channel i is shown in the top panel. */
    public byte channelEnabled[] = {1, 1, 1, 1};
    /** 1 once the player has chatted on channel type i. */
    public byte activityReward[] = {0, 0, 0, 0};

    /** Units out of combat may be hidden (PlayerInfo.canHide). */
    public boolean hideOutOfCombat = false;
    /** The on/off switches of ToggleScreen, 1 = on. */
    public byte switches[] = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    public GameSettings()
    {
    }
}
