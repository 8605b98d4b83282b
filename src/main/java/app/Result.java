/*
 * An immutable-style result holding an int code, a message and an optional payload. getPayload
 * returns the payload only as the requested type, and otherwise logs and returns null.
 */
package app;

import app.util.Logger;

public class Result {
    // attributes

        public int code;
        public String message;
        public Object  payload;


    // constructors

    public Result(int code, String message){
        this.code = code;
        this.message = message;
    }

    public Result(int code, String message, Object payload){
        this.code = code;
        this.message = message;
        this.payload = payload;
    }

    // methods

    public<T> T getPayload(Class<T> cls){
        try{
            if(cls != null && cls.isInstance(this.payload)){
                return (T)this.payload;
            }else{
                Logger.error(String.format("ERROR: bad object: class(%s), object(%s)", cls, this.payload));
                return null;
            }
        }catch(Throwable thr){
            // ignores
        }

        return null;
    }

    @Override
    public String toString() {
        return String.format("{code(%s), msg(%s), object(%s)}", this.code, this.message, this.payload);
    }
}
