/*
 * Maps ringtone indices to resource base names by letter.
 */
package common;

/**
 * Names the bundled resources of ringtone i (res/raw/<name>.ogg and res/drawable/<name>): index 0 is
 * "ringtone_a", index 1 "ringtone_b", and so on.
 */
public class RingtoneNamer {

    public String getName(int index) {
        // The index is added to the char code of 'a'; for example, index 2 gives 'c' and so
        // "ringtone_c". Letters cover indices 0 to 25.
        return "ringtone_" + (char) ('a' + index);
    }
}
