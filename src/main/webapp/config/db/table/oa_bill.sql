create table oa_bill
(
id int identity not null,
pid int null,
typeid int null,
unit int null,
name varchar(255) null,
tablename varchar(255) null,
template_id int null,
displayorder int null,
viewpublic int null,
editpublic int null,
deletepublic int null,
obsoletepublic int null,
defaulttoday int null,
billtypeddlb varchar(255) null,
billlistwhere int null,
billlistwherescript text null,
primary key (id)
)
