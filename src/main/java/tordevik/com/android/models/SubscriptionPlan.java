/*
 * Models a purchasable subscription option: an id that also names the plan type, a description,
 * name, price, currency code and a preformatted per-month price string, plus an optional nonce,
 * invitation code and benefit. The enums translate server strings into plan type, benefit and
 * status and fall back to NULL, NONE or UNKNOWN for anything unrecognised. Pricing helpers derive
 * a per-month price from the plan length and a whole-number saving percentage against another
 * price.
 */
package tordevik.com.android.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscriptionPlan implements Parcelable {

    /**
     * Each constant's number is what getMonths returns and the key toString switches on;
     * fromString and toString round-trip every constant, since "NULL" falls to fromString's
     * default branch and maps back to NULL.
     */
    public enum TYPE {
        NULL(0),
        MONTHLY(1),
        ONE_YEAR(12),
        TWO_YEAR(24),
        THREE_YEAR(36),
        TWO_DAY(998),
        FREE_PERIOD(999);

        private final int type;

        private TYPE(final int type) {
            this.type = type;
        }

        public int getMonths() {
            return type;
        }

        /**
         * Unrecognised strings yield NULL; a null argument throws NullPointerException because a
         * switch on a String dereferences it.
         */
        public static TYPE fromString(final String type) {
            switch (type) {
                case "SUBSCRIPTION_TYPE_MONTHLY":
                    return MONTHLY;
                case "SUBSCRIPTION_TYPE_ONE_YEAR":
                    return ONE_YEAR;
                case "SUBSCRIPTION_TYPE_TWO_YEAR":
                    return TWO_YEAR;
                case "SUBSCRIPTION_TYPE_THREE_YEAR":
                    return THREE_YEAR;
                case "SUBSCRIPTION_TYPE_FREE_PERIOD":
                    return FREE_PERIOD;
                case "SUBSCRIPTION_TYPE_TWO_DAY":
                    return TWO_DAY;
                default:
                    return NULL;
            }
        }

        @Override
        public String toString() {
            switch (type) {
                case 1:
                    return "SUBSCRIPTION_TYPE_MONTHLY";
                case 12:
                    return "SUBSCRIPTION_TYPE_ONE_YEAR";
                case 24:
                    return "SUBSCRIPTION_TYPE_TWO_YEAR";
                case 36:
                    return "SUBSCRIPTION_TYPE_THREE_YEAR";
                case 999:
                    return "SUBSCRIPTION_TYPE_FREE_PERIOD";
                case 998:
                    return "SUBSCRIPTION_TYPE_TWO_DAY";
                default:
                    return "NULL";
            }
        }
    }

    public enum BENEFIT {

        NONE(null),
        USER("USER_DEFAULT"),
        RETAILER("RETAILER_DEFAULT"),
        COMPLIMENTARY("COMPLIMENTARY_DEFAULT");

        private final String benefit;

        private BENEFIT(final String benefit) {
            this.benefit = benefit;
        }

        public String getValue() {
            return benefit;
        }

        /**
         * NONE has a null token, so only the explicit null check reaches it; an unknown string
         * also returns NONE.
         */
        public static BENEFIT fromString(String ben) {
            if (ben == null) {
                return NONE;
            }
            for (BENEFIT b : BENEFIT.values()) {
                if (ben.equals(b.getValue())) {
                    return b;
                }
            }

            return NONE;
        }

    }

    public enum STATUS {

        UNKNOWN("SUBSCRIPTION_STATUS_UKNOWN"),
        NONE("SUBSCRIPTION_STATUS_NONE"),
        PAST_DUE("SUBSCRIPTION_STATUS_PAST_DUE"),
        ACTIVE("SUBSCRIPTION_STATUS_ACTIVE"),
        CANCELLED("SUBSCRIPTION_STATUS_CANCELLED"),
        COMPLIMENTARY_EXP("SUBSCRIPTION_STATUS_COMPLIMENTARY_EXPIRED"),
        EXPIRED("SUBSCRIPTION_STATUS_EXPIRED"),
        EXPIRING("SUBSCRIPTION_STATUS_EXPIRING"),
        ACTIVE_LOCKED("SUBSCRIPTION_STATUS_ACTIVE_PLAN_CHANGE_LOCKED");

        private final String curr;

        private STATUS(final String curr) {
            this.curr = curr;
        }

        public String getValue() {
            return curr;
        }

        /**
         * Exact, case-sensitive match against the tokens; null or unknown input returns UNKNOWN.
         */
        public static STATUS fromString(String curr) {
            if (curr == null) {
                return UNKNOWN;
            }
            for (STATUS cr : STATUS.values()) {
                if (curr.equals(cr.getValue())) {
                    return cr;
                }
            }

            return UNKNOWN;
        }

    }

    private enum CURRENCY {
        USD("USD"),
        EUR("EUR");

        private final String curr;

        private CURRENCY(final String curr) {
            this.curr = curr;
        }

        public String getValue() {
            return curr;
        }

        /**
         * Unlike the other lookups, an unknown code returns null and a null code throws
         * NullPointerException; getCurrencySymbol handles the null result.
         */
        public static CURRENCY fromString(String curr) {
            for (CURRENCY cr : CURRENCY.values()) {
                if (curr.equals(cr.getValue())) {
                    return cr;
                }
            }
            return null;
        }

    }

    private String id;
    private TYPE type;
    private String description;
    private String name;
    private double price;
    /**
     * Starts as NONE for the Parcel and id-based constructors, which never assign it.
     */
    private BENEFIT benefit = BENEFIT.NONE;
    private CURRENCY currency;
    private String nonceString;
    private String ppm;
    private String invitationCode = null;

    public SubscriptionPlan(Parcel src) {
        this.readFromParcel(src);
    }

    /**
     * Carries only an invitation code and a benefit; id, type, price and currency stay unset, so
     * type is null.
     */
    public SubscriptionPlan(String code, BENEFIT ben) {
        this.invitationCode = code;
        this.benefit = ben;
    }

    /**
     * The id doubles as the type key, so it must be one of the SUBSCRIPTION_TYPE_ strings to get a
     * real type; otherwise type is NULL. ppm is kept as given and is what getMonthlyPriceString
     * returns.
     */
    public SubscriptionPlan(String id, String desc, String name, String currency, double price, String ppm) {
        this.id = id;
        this.type = TYPE.fromString(id);
        this.description = desc;
        this.name = name;
        this.currency = CURRENCY.fromString(currency);
        this.price = price;
        this.ppm = ppm;
    }

    public void setNonce(Object object) {

    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // This order must match readFromParcel exactly; currency goes through writeSerializable,
        // so a null currency comes back null.
        dest.writeString(id);
        dest.writeString(description);
        dest.writeString(name);
        dest.writeDouble(price);
        dest.writeSerializable(currency);
    }

    private void readFromParcel(Parcel src) {
        this.id = src.readString();
        this.description = src.readString();
        this.name = src.readString();
        this.price = src.readDouble();
        this.currency = (CURRENCY) src.readSerializable();
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public double getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }

    public CURRENCY getCurrency() {
        return currency;
    }

    public TYPE getType() {
        return type;
    }

    public String getNonce() {
        return nonceString;
    }

    public void setNonce(String nonce) {
        this.nonceString = nonce;
    }

    /**
     * One-month plans return the price unchanged; longer plans divide by the month count, floor to
     * thousandths, then round to cents. Example: ONE_YEAR at 59.99 gives 4.99916, floored to 4999
     * thousandths, 499.9 after dividing by ten, rounded to 500, giving 5.0.
     */
    public double getMonthlyPrice() {
        return this.type.getMonths() == 1 ? price : ((double) Math.round((Math.floor((price / this.type.getMonths()) * 1000) / 10)) / 100);
    }

    public String getMonthlyPriceString() {
        return ppm;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    /**
     * Returns how far this plan's monthly price is below comparePrice, as a percentage truncated
     * toward zero by the int cast. Example: comparePrice 9.99 against a monthly 5.0 gives 4.99 /
     * 9.99 * 100, about 49.95, returned as 49. A monthly price above comparePrice gives a negative
     * value.
     */
    public int calculateSaving(final double comparePrice) {
        double discount = ((comparePrice - this.getMonthlyPrice()) / comparePrice) * 100;
        return (int) discount;
    }


    /**
     * Returns an empty string rather than null for a missing or unmapped currency.
     */
    public String getCurrencySymbol() {
        if (this.currency == null)
            return "";
        switch (this.currency) {
            case USD:
                return "$";
            case EUR:
                return "\u20ac";
            default:
                return "";
        }
    }

    public void setInvitationCode(String code) {
        this.invitationCode = code;
    }

    /**
     * Only null counts as absent; an empty code still reports true.
     */
    public boolean hasInvitationCode() {
        return this.invitationCode != null;
    }

    public void setBenefit(final String benefitStr) {
        this.benefit = BENEFIT.fromString(benefitStr);
    }

    public BENEFIT getBenefit() {
        return this.benefit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubscriptionPlan> CREATOR = new Creator<SubscriptionPlan>() {
        @Override
        public SubscriptionPlan createFromParcel(Parcel source) {
            return new SubscriptionPlan(source);
        }

        @Override
        public SubscriptionPlan[] newArray(int size) {
            return new SubscriptionPlan[size];
        }
    };
}
