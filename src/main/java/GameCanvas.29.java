import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.MediaListener;

public class GameCanvas extends Canvas implements Runnable, MediaListener {

	public static ScriptInterpreter state = null;

	public boolean running;

	public AudioPresenter bgmPresenter;

	public int[][] bannerTable;

	public int close;

	public int itemCount;

	public int[] itemIds;

	// [0] = first slot of the current page, [1] = selected slot (-1 or itemCount when none)
	public int[] cursor2;

	// Moves the selection to the previous used slot of the page, wrapping to the page end.
	public boolean peekPrev() {
		int start = cursor2[0];
		int end;
		if (cursor2[1] != -1 && cursor2[1] != itemCount)
			end = cursor2[1] - 1;
		else
			end = cursor2[0] + 16 < itemCount ? (cursor2[0] + 16) : (itemCount - 1);
		for (int i = end; i >= start; i--) {
			// An id of 255 marks an empty slot, so the scan skips it.
			if (itemIds[i] != 255) {
				cursor2[1] = i;
				return true;
			}
		}
		// The second pass runs only when something was selected. It wraps to the page end, so the
		// current slot can be chosen again if it is the only used one.
		if (cursor2[1] != -1 && cursor2[1] != itemCount)
			end = cursor2[0] + 16 < itemCount ? (cursor2[0] + 16) : (itemCount - 1);
		for (int i = end; i >= start; i--) {
			if (itemIds[i] != 255) {
				cursor2[1] = i;
				return true;
			}
		}
		return false;
	}

	// Moves the selection to the next used slot of the page, wrapping to the page start.
	public boolean peekNext() {
		int start;
		if (cursor2[1] != -1 && cursor2[1] != itemCount)
			start = cursor2[1] + 1;
		else
			start = cursor2[0];
		// This end is exclusive. With first slot 32 and 40 items, the scan stops before 40.
		int end = cursor2[0] + 16 < itemCount ? (cursor2[0] + 16) : itemCount;
		for (int i = start; i < end; i++) {
			if (itemIds[i] != 255) {
				cursor2[1] = i;
				return true;
			}
		}
		// This wraps to the page start. When nothing was selected, the loop repeats the same
		// range.
		if (cursor2[1] != -1 && cursor2[1] != itemCount)
			start = cursor2[0];
		for (int i = start; i < end; i++) {
			if (itemIds[i] != 255) {
				cursor2[1] = i;
				return true;
			}
		}
		return false;
	}

	public void close() {
		// Nothing moves while the interpreter can continue.
		if (state.canContinue()) {
			return;
		}
		for (int i = 0; i < state.blockCount; i++) {
			int flag = state.blockFlags[i];
			// A flag of zero means the block is left alone.
			if (flag != 0) {
				moveEnemy(flag, i);
			}
		}
	}

}
