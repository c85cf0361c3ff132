package com.lorralix.meribee.loginview

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorralix.meribee.R
import com.lorralix.meribee.bean.GatewayBean

/**
 * Gateways found on the LAN or listed by the cloud. With isAdd the list comes from a scan for
 * binding, so no access role is known yet and none is shown.
 */
class LanAdapter(layoutResId: Int, data: ArrayList<GatewayBean>, val isAdd: Boolean = false) :
    BaseQuickAdapter<GatewayBean, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: GatewayBean) {
        holder.setText(R.id.gwName, item.name ?: item.deviceID)
        holder.setText(R.id.gwInfo, if (isAdd || item.accessRole.isEmpty()) item.deviceID else item.accessRole)
        // Taps on a gateway that is not reachable are ignored by the callers, so it is dimmed.
        holder.itemView.alpha = if (item.isConnectNet) 1f else 0.4f
    }
}
