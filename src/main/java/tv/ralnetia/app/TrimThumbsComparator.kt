/*
 * Orders files oldest first by last-modified time; unreadable times count as 0.
 */
package tv.ralnetia.app

import java.io.File
import java.util.Comparator

class TrimThumbsComparator : Comparator<File> {
                override fun compare(a: File, b: File) = compareValues(a.lastModified(), b.lastModified())
            }
