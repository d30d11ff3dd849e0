/*
 * Gates the switcher's gestures with one state value. changeState succeeds only from IDLE, so a
 * flip or pan requested while another runs is refused until complete() resets to IDLE. PAN_UNKNOWN
 * prints as an empty string.
 */
package switcher;

public class SwitcherState {
	public final static int IDLE = 0;
	public final static int FLIPPING = 1;
	public final static int PAN_HORIZONTAL = 2;
	public final static int PAN_VERTICAL = 3;
	public final static int PAN_UNKNOWN = 4;

	private int state;

	public SwitcherState() {
		this.state = IDLE;
	}

	/**
	 * 如果空闲可以更换状态，返回true 如果忙，返回false
	 */
	public boolean changeState(int newState) {
		boolean ret = false;
		if (!isBusy()) {
			state = newState;
			ret = true;
		}
		return ret;
	}

	public void complete() {
		state = IDLE;
	}

	public boolean isBusy() {
		return state != IDLE;
	}

	@Override
	public String toString() {
		String s = "";
		switch (this.state) {
		case IDLE:
			s = "IDLE";
			break;
		case FLIPPING:
			s = "FLIPPING";
			break;
		case PAN_HORIZONTAL:
			s = "PAN_HORIZONTAL";
			break;
		case PAN_VERTICAL:
			s = "PAN_VERTICAL";
			break;
		}
		return s;
	}
}
