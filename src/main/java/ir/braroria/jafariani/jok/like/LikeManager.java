/*
 * Adds, removes and tests liked ids in the delimited string that LikeStorage persists. The "#" on
 * both sides of an id keeps partial matches out: in "#15#", a check for 5 looks for "#5#" and
 * finds nothing.
 */
package ir.braroria.jafariani.jok.like;

// Liked ids are kept in one string as "#id#" tokens.
public class LikeManager {

    public static void addLike(int id) {
        // Nothing is checked before appending, so adding id 3 twice gives "#3##3#".
        LikeStorage.setLikeList(LikeStorage.getLikeList() + "#" + id + "#");
    }

    public static void removeLike(int id) {
        // String.replace removes every occurrence, so duplicates of the same id are all cleared at
        // once.
        LikeStorage.setLikeList(LikeStorage.getLikeList().replace("#" + id + "#", ""));
    }

    public static Boolean isLiked(int id) {
        Boolean result;
        try {
            if (LikeStorage.getLikeList() != null && LikeStorage.getLikeList().length() >= 1) {
                result = LikeStorage.getLikeList().contains("#" + id + "#");
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }
}
