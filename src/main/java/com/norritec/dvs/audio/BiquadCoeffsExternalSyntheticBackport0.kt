package com.norritec.dvs.audio
