package de.renlebex.demo;

import android.content.Context;

// PLACEHOLDER so the tree compiles; issue 5 writes it whole.
class SecretKeyWrapper {
    SecretKeyWrapper(Context context, String alias) { }
    String gen_pwd_wrap() throws Exception { return ""; }
    String unwrap_pwd(String wrapped) throws Exception { return ""; }
}
