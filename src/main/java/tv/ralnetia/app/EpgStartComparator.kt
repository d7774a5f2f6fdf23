/*
 * Orders MainActivity.Prog entries by their start value in ascending order.
 */
package tv.ralnetia.app

import java.util.Comparator

internal class EpgStartComparator : Comparator<MainActivity.Prog> {
                override fun compare(a: MainActivity.Prog, b: MainActivity.Prog) = compareValues(a.start, b.start)
            }
