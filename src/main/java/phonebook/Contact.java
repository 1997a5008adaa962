package phonebook;

/**
 * A name and one phone number from the device. Two contacts are equal when both match.
 */
public class Contact {
    private final String name;
    private final String number;

    public Contact(String name, String number) {
        this.name = name == null ? "" : name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Contact)) {
            return false;
        }
        final Contact c = (Contact) o;
        return name.equals(c.name) && number.equals(c.number);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + number.hashCode();
    }
}
