#!/bin/sh
# Stand-in for the Xcode lldb hook installer, which on a Mac puts the remote-debugging lldb client
# into Xcode's lldb; that client and Xcode can't be had here, so this only reports what it would do.
# Run by daemon.LldbHookInstaller as: sh install.sh <client folder> <Xcode folder>
if [ $# -ne 2 ]; then
    echo "usage: install.sh <client folder> <Xcode folder>" >&2
    exit 2
fi
echo "lldb hook stand-in: install the client of $1 into the lldb of $2"
