/* Empty stand-in for the avutil codec library that SticherNative loads; the engine in qjxandrjni.c needs nothing from it. */
