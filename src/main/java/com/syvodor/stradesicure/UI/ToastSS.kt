package com.syvodor.stradesicure.UI

import android.content.Context
import android.widget.Toast

object ToastSS {
    private var toast: Toast? = null

    /**
     * The toast field is shared by all callers: while one is held, any new text is dropped, not
     * queued.
     */
    fun show(context: Context?, text: String){
        //Creo un toast e lo mostro solo se non ce ne è uno gia in atto
        if(toast == null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT).also { it.show() }

            //Creo un nuovo thread che attende il tempo in cui il toast resta visibile
            Thread {
                Thread.sleep(if (toast!!.duration == Toast.LENGTH_LONG) 3500L else 2000L)

                //Quando passa il tempo di attesa elimino il toast
                //per dare spazio al nuovo
                toast = null
            }.start()
        }
    }
}
