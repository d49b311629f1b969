// Stand-in for the DAF native provider (libdafnativeprovider): libdafprovider with a device built in, keyed by the auth token.
#define BUILT_IN_DEVICE JNI_TRUE
#include "dafprovider.c"
