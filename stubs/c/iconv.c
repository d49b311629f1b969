// Stand-in for the native iconv library that ZBarScannerActivity loads: a no-op, nothing calls into it.
int iconv_stand_in(void) { return 0; }
