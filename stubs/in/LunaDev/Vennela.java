/*
 * Stand-in for an outside library that the root MainActivity calls on start; no registry serves
 * it and nothing in this project says what it does, so it does nothing.
 */
package in.LunaDev;

import android.content.Context;

public class Vennela {
    public static void Luna(Context context) {
    }
}
