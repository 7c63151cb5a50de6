/*
 * Maps integer codes to goods kinds.
 */
package libx.android.billing.base.model.api

enum class GoodsKind(var code:Int) {
    Unknown(-1),
    CONSUMABLE(0),
    SUBSCRIBE(1);
    companion object{
        /**
         * Any value other than 0 or 1, such as 7, gives Unknown, and so does -1.
         */
        fun forNumber(value: Int): GoodsKind {
            return when(value){
                0 -> CONSUMABLE
                1-> SUBSCRIBE
                else -> Unknown
            }
        }
    }
}
