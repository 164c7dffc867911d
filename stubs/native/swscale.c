/* Empty stand-in for the swscale codec library that SticherNative loads; the engine in qjxandrjni.c needs nothing from it. */
