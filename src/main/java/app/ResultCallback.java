package app;

/**
 * Reports one outcome as a numeric code plus a result string.
 */
public interface ResultCallback
{
 void onResult(int code, String result);
}
