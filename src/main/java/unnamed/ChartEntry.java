/*
 * Plain mutable record: nickname, score, win/draw/loss counts and rank.
 */
package unnamed;

public final class ChartEntry {

   public String nickname;
   public int score;
   public int wins;
   public int draws;
   public int losses;
   public int rank;
}
