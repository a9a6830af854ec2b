package app.cydavia.ui
