/*
 * Stand-in for the payment plugin's native library libplugin_phone.so (outside code that can't be had).
 * NativeLoader only loads it; Java calls none of its functions, so it holds none.
 */
void plugin_phone_stand_in(void) {
}
