/*
 * Describes one price as read from or written to a service configuration's JSON, with amount,
 * currency and credits kept as text, plus setters for building one in code. The JSON constructor
 * and toJson use the same keys, so a price keeps its values through a round trip. getDisplayText
 * chooses what to show, and applyMultiplier scales the credits and the title with them.
 */
package mp.lib.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * One price of a service: what the user pays and, for virtual credits, how many credits it buys.
 */
public class PriceOption {
	private String id;
	private String title;
	private String description;
	private String label;
	private String amount;
	private String currency;
	private String credits;
	private boolean vatIncluded;
	private String country;
	private String operator;
	private String displayText;

	public PriceOption() {
	}

	PriceOption( JSONObject json ) {
		id = json.optString( "id", null );
		title = json.optString( "title", null );
		description = json.optString( "description", null );
		label = json.optString( "label", null );
		amount = json.optString( "amount", null );
		currency = json.optString( "currency", null );
		credits = json.optString( "credits", null );
		// A missing vat_included counts as true, while a PriceOption built with the empty
		// constructor starts with false.
		vatIncluded = json.optBoolean( "vat_included", true );
		country = json.optString( "country", null );
		operator = json.optString( "operator", null );
		displayText = json.optString( "display_text", null );
	}

	/**
	 * JSONObject.put with a null value removes the key, so null fields are left out and read back
	 * as null.
	 */
	JSONObject toJson() throws JSONException {
		return new JSONObject().put( "id", id ).put( "title", title ).put( "description", description )
				.put( "label", label ).put( "amount", amount ).put( "currency", currency ).put( "credits", credits )
				.put( "vat_included", vatIncluded ).put( "country", country ).put( "operator", operator )
				.put( "display_text", displayText );
	}

	String getId() {
		return id;
	}

	String getCredits() {
		return credits;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLabel() {
		return label;
	}

	public String getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public boolean isVatIncluded() {
		return vatIncluded;
	}

	/**
	 * The text naming what is bought; without one, the credits bought or the price.
	 */
	public String getDisplayText() {
		if ( displayText != null ) {
			return displayText;
		}
		// Credits of "0" count as none, so a price without display text then shows its amount and
		// currency, for example "0.99 EUR".
		if ( credits != null && !"0".equals( credits ) ) {
			return credits;
		}
		return amount + " " + currency;
	}

	/**
	 * Multiplies the credits this price buys; the title names the new number where it named the
	 * old one.
	 */
	public void applyMultiplier( double multiplier ) {
		if ( credits == null ) {
			return;
		}
		String old = credits;
		// Rounds half up to whole credits: "15" times 1.5 gives 22.5, which becomes "23". Credits
		// text that is not a decimal number makes BigDecimal throw NumberFormatException.
		credits = new BigDecimal( credits ).multiply( BigDecimal.valueOf( multiplier ) ).setScale( 0, BigDecimal.ROUND_HALF_UP ).toPlainString();
		if ( title != null ) {
			// Every occurrence of the old number in the title is replaced as text, so "15 coins"
			// becomes "23 coins".
			title = title.replace( old, credits );
		}
	}

	public void setId( String id ) {
		this.id = id;
	}

	public void setCredits( String credits ) {
		this.credits = credits;
	}

	public void setCurrency( String currency ) {
		this.currency = currency;
	}

	public void setAmount( String amount ) {
		this.amount = amount;
	}

	public void setVatIncluded( boolean vatIncluded ) {
		this.vatIncluded = vatIncluded;
	}

	public void setCountry( String country ) {
		this.country = country;
	}

	public void setOperator( String operator ) {
		this.operator = operator;
	}
}
