/*
 * Relays a global id pushed from native code to a single registered Java listener through a shared
 * singleton.
 */
package com.bradero.ghsdk;

class GlobalIdNotifier {
    private static final String _tag = "globalid-notifier-java";

    /**
     * Each construction replaces the shared instance, so a listener set on an earlier object no
     * longer receives refreshes.
     */
    public GlobalIdNotifier(){
        _instance = this;
    }

    public static GlobalIdNotifier instance() {
        if( _instance == null ) {
            _instance = new GlobalIdNotifier();
        }
        return _instance;
    }

    public void refresh(String id){
        if(_cb != null){
            _cb.onChanged(id);
        }
    }

    public void setGlobalIdListener(Types.GlobalIdListener cb)
    {
        _cb = cb;
    }

    protected static GlobalIdNotifier _instance = null;
    private Types.GlobalIdListener _cb = null;

    /**
     * For JNI to call!!
     */
    private static void _refreshFromJni(String uuid){
        GlobalIdNotifier.instance().refresh(uuid);
    }
}
