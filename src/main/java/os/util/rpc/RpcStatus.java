/*
 * Lists RPC outcomes, each with a display text that toString returns and a numeric code that
 * fromCode maps back to a constant.
 */
package os.util.rpc;

/**
 * RPC status.
 */
public enum RpcStatus {
	Unknown("unknown", -1),
	Success("success", 0),
	InputError("input error", 1),
	NetworkError("network error", 2),
	Unauthorized("unauthorized", 3),
	RecipientUnavailable("recipent unavailable", 4),
	Interrupted("interrupted", 5);


	private final String name;
	private final int code;


	private RpcStatus(String name, int code) {
		this.name = name;
		this.code = code;
	}


	public static final RpcStatus fromCode(int code) {
		return fromCode(code, true);
	}


	/**
	 * Codes 0 to 5 map to their constants; any other code, even -1, throws
	 * IllegalArgumentException when tossException is true and otherwise yields Unknown, so the
	 * one-argument form never returns Unknown.
	 */
	public static final RpcStatus fromCode(int code, boolean tossException) {
		switch (code) {
		case 0: return Success;
		case 1: return InputError;
		case 2: return NetworkError;
		case 3: return Unauthorized;
		case 4: return RecipientUnavailable;
		case 5: return Interrupted;
		default: {
			if (tossException) {
				throw new IllegalArgumentException("unknown rpc status code "+code);
			} else {
				return Unknown;
			}
		}
		}
	}


	@Override
	public String toString() {
		return name;
	}


}
