#!/bin/sh
# Stand-in for the Xcode lldb hook uninstaller, which on a Mac takes the remote-debugging lldb client
# out of Xcode's lldb; that client and Xcode can't be had here, so this only reports what it would do.
# Run by daemon.LldbHookInstaller as: sh uninstall.sh <client folder> <Xcode folder>
if [ $# -ne 2 ]; then
    echo "usage: uninstall.sh <client folder> <Xcode folder>" >&2
    exit 2
fi
echo "lldb hook stand-in: uninstall the client of $1 from the lldb of $2"
