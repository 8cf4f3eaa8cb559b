/*
 * Plain mutable holder passed from service code to UI code. It carries a message, a numeric error
 * code, an error flag, an untyped extras payload and a response-type code. The String constants
 * are key names, and RESPONSE_TYPE_XML and RESPONSE_TYPE_JSON are the values meant for the type
 * field, though nothing here checks that _type holds one of them.
 */
package tordevik.com.android.communication;

/**
 * This class used as message between Service and UI Class
 */
public class ServiceResponse {

    public static final String MESSAGE = "message";
    public static final String ERROR_CODE = "code";
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";
    public static final String TYPE = "type";
    public static final String EXTRAS = "extras";

    public static final int RESPONSE_TYPE_XML = 0;
    public static final int RESPONSE_TYPE_JSON = 1;
    private String _message;
    private int _errorCode;
    private boolean _hasError;
    /**
     * Untyped payload, so callers must cast it back to whatever the producer stored.
     */
    private Object _extras;
    private int _type;


    public String get_message() {
        return _message;
    }

    public void set_message(String _message) {
        this._message = _message;
    }

    public int get_errorCode() {
        return _errorCode;
    }

    public void set_errorCode(int _errorCode) {
        this._errorCode = _errorCode;
    }

    public boolean get_hasError() {
        return _hasError;
    }

    public void set_hasError(boolean _hasError) {
        this._hasError = _hasError;
    }

    public Object get_extras() { return _extras; }

    public void set_extras(Object _extras) { this._extras = _extras; }

    public int get_type() {
        return _type;
    }

    public void set_type(int _type) {
        this._type = _type;
    }
}
