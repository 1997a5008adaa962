package contacts;

import java.util.ArrayList;
import java.util.List;

/**
 * One phone-book contact: its name and numbers, each number with its country code. uuid holds
 * the id of the user a number was matched to (null when none), matchedNumber that number and
 * status 1 when the match is online. Entries of type 1 are removed from the phone book.
 */
public class ContactEntry {
    public String name;
    public List<String> numbers = new ArrayList<>();
    public List<String> codes = new ArrayList<>();
    public String uuid;
    public String matchedNumber;
    public int status;
    public int type;

    public ContactEntry(String name) {
        this.name = name;
    }

    public ContactEntry(String name, String number, int countryCode) {
        this(name);
        addNumber(number, String.valueOf(countryCode));
    }

    public void addNumber(String number, String code) {
        numbers.add(number);
        codes.add(code);
    }

    public String getPhone(int index) {
        return numbers.get(index);
    }
}
