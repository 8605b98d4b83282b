package app.model;

import androidx.annotation.NonNull;

import app.util.Logger;
import app.util.StringUtils;

/**
 * A span of one chapter's text, given by offset and size. A body segment may carry its text; a
 * placeholder carries none.
 */
public class Segment {
	
	public  static final int  NO_CHAPTER = -1;
	public  static final long OFFSET_START=0;
	public  static final long OFFSET_UNKNOWN=-1;
	public  static final long OFFSET_NONE=-2;
	public  static final int  TYPE_BODY=1;
	public  static final int  TYPE_PLACEHOLDER=2;

	public  int     type;
	public  long    offset;
	public  long    size;
	public  int     chapter;
	public  String  body;

	/* static members */

	public static Segment   copyOf(Segment ref) {
		return ref != null ? ref.copy() : null;
	}

	public static Segment   ofSize(long size) {
		// The placeholder always sits at chapter 0, offset 0.
		return new Segment(TYPE_PLACEHOLDER, 0, 0, size, null);
	}
	
	public  Segment(int type, int chapter, long offset, long size, String body) {
		this.type = type;
		this.chapter = chapter;
		this.offset = offset;
		this.size = size;
		this.body = body;
	}
	
	public  int getChapter() {
		return chapter;
	}
	
	public  int chapterDistance(Segment rhs) {
		/* return 0 if same chapter,
		 * positive if rhs in a later chapter,
		 * negative if rhs in an earlier chapter
		 */
		return rhs == null ? 0 : rhs.chapter - this.chapter;
	}
	
	public  int compareTo(Segment rhs) {
		/* return the chapter distance if rhs in another chapter,
		 * otherwise:
		 * return -1 if rhs above segment
		 * return 0 if rhs in segment
		 * return 1 if rhs below segment
		 */

		if ( rhs == null )
			return 0;
		else {
			final int d = chapterDistance(rhs);

			if ( d != 0 )
				return d;
		}

		// Example: this segment has offset 100 and size 50. rhs at offset 150 gives 1. rhs at
		// offset 80 with size 20 gives -1, since it ends exactly at 100. Any overlap gives 0. A
		// null rhs also gives 0.
		final long doff = rhs.offset - this.offset;
		
		if ( doff >= this.size )
			return 1;
		else if ( doff+rhs.size <= 0 )
			return -1;
		else
			return 0;
	}
	
	public  Segment copy() {
		return new Segment(type, chapter, offset, size, body);
	}
	
	/**
	 * The result is a body-type segment with the same chapter and offset but a null body.
	 */
	public  Segment withSize(int size) {
		return new Segment(TYPE_BODY, chapter, offset, size, null);
	}

	public  Segment nextOf(int size) {
		/* placeholder starting right after this segment */
		return new Segment(TYPE_PLACEHOLDER, chapter, offset + this.size, size, null);
	}

	public  long getOffset() {
		return offset;
	}
	
	public  boolean isPlaceholder() {
		return type == TYPE_PLACEHOLDER;
	}

	public  boolean isBody() {
		return type == TYPE_BODY;
	}

	public  boolean hasContent() {
		return StringUtils.isNotEmpty(body);
	}

	public  void markPlaceholder() {
		this.type = TYPE_PLACEHOLDER;
	}

	public  void markBody() {
		this.type = TYPE_BODY;
	}
	
	public  int[] getRange(Segment special) {
		/* return range that can be reading,
		 * return_value[0] as from,
		 * return_value[1] as to.
		 */

		if ( special == null )
			return null;

		try {
			if (!StringUtils.isNotEmpty(body)) {
				Logger.logDebug("body no ready yet, bye");
				return null;
			}

			if (chapterDistance(special) != 0) {
				Logger.logDebug("NOT in same chapter, bye");
				return null;
			}

			// from is relative to this segment. Example: this has offset 100 and a 40-char body;
			// special has offset 120 and size 50. from is 20, to is 70, which is clamped to 40,
			// giving {20,40}.
			int from = (int) (special.offset - this.offset);
			int to   = (int) (from + special.size);

			if (from < 0)
				from = 0;

			if (to > body.length())
				to = body.length();

			if (to <= from)
				return null;

			Logger.logDebug(String.format("out: %s - %s", from, to));

			return new int[]{from, to};
		} catch (Throwable t) {
			Logger.logError(t);
		}

		return null;
	}
	
	public  void    setBody(@NonNull String body) {
		// For a body segment, offset shifts by old length minus new length, so offset+size stays
		// where it was. Example: offset 100, old 30 chars, new 50 chars gives offset 80 and size
		// 50. If the existing body is null, its size stands in for the old length.
		if ( this.isBody() )
			this.offset += ((this.body != null ? this.body.length() : this.size)-body.length());

		this.size = body.length();
		this.body = body;
	}

	@Override
	public @NonNull String toString() {
		// Prints the body length, not the body text.
		try {
			return String.format(
					"{d: %s, ch: %s, off: %s, size: %s, body: %s}",
					type, chapter, offset, size,
					body != null ? body.length() : "null"
			);
		} catch (Throwable t) {
			return super.toString();
		}
	}
}
