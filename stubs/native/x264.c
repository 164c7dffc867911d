/* Empty stand-in for the x264 codec library that SticherNative loads; the engine in qjxandrjni.c needs nothing from it. */
