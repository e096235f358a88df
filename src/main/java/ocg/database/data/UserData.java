/*
 * Immutable holder of a single user name, which toString returns unchanged, so the name itself is
 * the display text.
 */
package ocg.database.data;

import java.io.Serializable;

/**
 * A waiter or spectator as the crane server announces one. The remove calls name the user by the
 * same string.
 */
public class UserData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;

	public UserData(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
