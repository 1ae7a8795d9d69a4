package app.values;

/**
 * Joins a label with a value.
 */
public class LabeledValue extends BaseValue {

	
	/**
	 * Set only by the two-argument constructor; the no-argument constructor leaves it null.
	 */
	public String label;
	public LabeledValue() {}
	public LabeledValue(String label, Object payload) {
	
		super(payload);
		this.label = label;
	}
}
