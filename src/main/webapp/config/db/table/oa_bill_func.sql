create table oa_bill_func
(
id int identity not null,
billid int null,
billtype int null,
title varchar(255) null,
funcname varchar(255) null,
displayorder int null,
primary key (id)
)
