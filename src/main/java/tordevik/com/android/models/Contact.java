package tordevik.com.android.models;

/**
 * A contact to invite: a name and an e-mail address. Two contacts with one address are one.
 */
public class Contact {

    private String name;
    private String email;

    public Contact(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Contact && String.valueOf(email).equalsIgnoreCase(String.valueOf(((Contact) o).email));
    }

    @Override
    public int hashCode() {
        return String.valueOf(email).toLowerCase().hashCode();
    }
}
