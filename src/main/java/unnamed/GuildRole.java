package unnamed;

/**
 * One guild member as listed in the member replies (4314, 4304).
 */
public final class GuildRole {
    public byte role;
    /**
     * Starts empty rather than null, so it can be drawn before a reply sets it.
     */
    public String name = "";
    public int contribution;
    public int memberId;
    public byte level;
    public byte online;

    /**
     * Rank 1 is the leader and 2 the vice leader (the one who can take over); higher ranks are
     * lower posts. 0 means no post.
     */
    public static String getRoleName(int role) {
        switch (role) {
            case 0:
                return "";
            case 1:
                return "会长";
            case 2:
                return "副会长";
            case 3:
                return "长老";
            // Any other rank, including negative ones, is a plain member.
            default:
                return "成员";
        }
    }
}
