/* Stand-in for FMOD's libfmodex: empty, so that System.loadLibrary("fmodex") succeeds; see org.fmod.FMODAudioDevice. */
