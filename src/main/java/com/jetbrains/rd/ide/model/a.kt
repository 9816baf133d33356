package com.jetbrains.rd.ide.model

/**
 * The class that the status handler looks its call-site bootstrap up in. The method's name is hidden (empty) in
 * this source, so the lookup finds nothing here.
 */
class a
