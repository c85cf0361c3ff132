package com.lorralix.meribee.event

import com.lorralix.meribee.bean.mqttpub.Action

/** ActionAdd, ActionEdit, ActionDelete (action) or ActionAddMultiple (actions). */
class ActionEvent(val action: Action?, val actions: ArrayList<Action>?, val msg: String)
