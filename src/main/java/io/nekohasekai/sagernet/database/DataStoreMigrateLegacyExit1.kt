package io.nekohasekai.sagernet.database
