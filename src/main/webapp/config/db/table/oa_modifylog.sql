create table oa_modifylog
(
id int identity not null,
refguid varchar(50) null,
logdate datetime null,
loginfo text null,
primary key (id)
)
