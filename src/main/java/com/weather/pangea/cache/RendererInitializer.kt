package com.weather.pangea.cache

class RendererInitializer private constructor() {

    companion object {

        @Volatile
        private var instance: RendererInitializer? = null


        /**
         * Double-checked locking: the volatile field lets later calls skip the lock, and
         * loadLibrary runs at most once.
         */
        fun getInstance(): RendererInitializer {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = RendererInitializer()

                        System.loadLibrary("pangea_cache")
                    }
                }
            }
            return instance!!
        }


    }


}
