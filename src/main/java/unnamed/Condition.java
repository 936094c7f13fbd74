/*
 * Abstract base for a test evaluated by check(), with a public satisfied flag.
 */
package unnamed;

public abstract class Condition {
	public boolean satisfied = false;
	
	public Condition() {
		
	}

	public abstract boolean check();
}
